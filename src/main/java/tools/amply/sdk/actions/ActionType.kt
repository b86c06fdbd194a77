/*
 * Kinds of campaign action: deep links and rate review prompts.
 */
package tools.amply.sdk.actions

enum class ActionType {
    DEEP_LINK,
    RATE_REVIEW,
}
