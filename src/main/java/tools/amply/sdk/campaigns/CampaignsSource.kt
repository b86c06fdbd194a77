/*
 * Supplies campaigns as property maps; CampaignsLoader implements it, falling back to cached JSON.
 */
package tools.amply.sdk.campaigns

interface CampaignsSource {
    suspend fun loadCampaigns(): List<Map<String, Any>>
}
