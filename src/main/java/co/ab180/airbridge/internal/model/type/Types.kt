/*
 * Seed kinds sent as the "type" field, and who triggered a seed; resolveType in SessionManager
 * maps types to the deeplink kinds.
 */
package co.ab180.airbridge.internal.model.type

enum class SeedType {
    UNDEFINED,
    ORGANIC_INSTALL,
    ORGANIC_OPEN,
    ORGANIC_REOPEN,
    DEEPLINK_INSTALL,
    DEEPLINK_OPEN,
    FOREGROUND,
    FOREGROUND_WITH_SESSION_EXPIRED,
    REGISTER_PUSH_TOKEN,
    INTERNAL_PLACEMENT_DEEPLINK_MOVE,
}

enum class TriggerType {
    SDK,
    USER,
}
