package events

/** Sent on the app's event bus when a coupon was created or changed, so coupon lists reload. */
class CouponsRefreshEvent
