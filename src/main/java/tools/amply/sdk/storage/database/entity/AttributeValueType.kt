package tools.amply.sdk.storage.database.entity

/**
 * Names which value column of an attribute row holds its value; stored by name.
 */
enum class AttributeValueType {
    STRING,
    LONG,
    DOUBLE,
    BOOLEAN,
}
