/*
 * Groups the app's enums in one object, each pairing a Kotlin name with the number or string the
 * server or storage uses. Lookups from a raw value back to an enum exist only for TaxType and
 * InstalmentStatus, which fall back to a default for unknown values. The other enums are read one
 * way only, through their value.
 */
package utils

/**
 * Shared constant sets: each enum carries the value that is stored or sent to the server.
 */
object AppConstants {
    /**
     * INVALID (-1) sits outside the two real answers, 0 and 1.
     */
    enum class FlagValue(val value: Int) { NO(0), YES(1), INVALID(-1) }

    /**
     * SignUpViewModel compares the stored user type with these numbers, so renumbering them
     * changes who counts as a student or a tutor.
     */
    enum class UserType2(val value: Int) { STUDENT(1), PARENT(2), TUTOR(3), GUEST(4) }

    enum class LoginMode(val type: Int) { MODE_LOGGED_OUT(0), MODE_LOGGED_IN(1) }

    /**
     * Each value is the constant's own name, so it reads the same as name but stays fixed if a
     * constant is renamed.
     */
    enum class ErrorType(val value: String) {
        SOMETHING_WENT_WRONG("SOMETHING_WENT_WRONG"), INTERRUPTION("INTERRUPTION"), UPDATE_MODE("UPDATE_MODE")
    }

    enum class AppState(val type: String) { FOREGROUND("FOREGROUND"), BACKGROUND("BACKGROUND") }

    /** Why an OTP is asked for. */
    enum class OtpEventType(val eventType: String) { LOGIN_EVENT("login"), LINK_STUDENT_EVENT("link_student"), SIGN_UP_EVENT("sign_up") }

    /**
     * EMULATOR (2) is a third status besides unverified and verified.
     */
    enum class VerificationStatus(val value: Int) { UNVERIFIED(0), VERIFIED(1), EMULATOR(2) }

    /** Days of the week as a batch's timetable numbers them: 0 Sunday to 6 Saturday, as its tabs. */
    enum class WeekDay(val dayNumber: Int) { SUNDAY(0), MONDAY(1), TUESDAY(2), WEDNESDAY(3), THURSDAY(4), FRIDAY(5), SATURDAY(6) }

    /** What a pick list chooses, and so what an item added from it is. */
    enum class AddOptionType { Subject, Faculty }

    // ---- batch details ----
    /** Who an item belongs to on the server. */
    enum class EntityType(val value: Int) { BATCH(3), COURSE(2), MULTIPLE_COURSE(4) }

    /** The server's ids of the batch tabs. */
    enum class TabType(val value: Int) {
        /**
         * Ids run from 1 to 13 in declaration order, so each id is its ordinal plus one. The id,
         * not the ordinal, is what is exchanged.
         */
        ATTENDANCE(1), ANNOUNCEMENTS(2), STUDENTS(3), ASSIGNMENTS(4), TESTS(5), VIDEOS(6), STUDY_MATERIAL(7), LIVE_VIDEOS(8),
        INFO(9), BATCHES(10), COURSES(11), PERFORMANCE(12), PAYMENTS(13)
    }

    /** A batch student's status, as the students tab asks for it. */
    enum class StudentStatus(val value: String) { CURRENT("current"), REQUESTED("requested") }

    /** The students tab's lists. */
    /** A tutor permission a list of batches is narrowed by. */
    enum class Permission(val value: String) { CAN_MANAGE_STUDENTS("canManageStudents") }

    /**
     * Holds the same two strings as StudentStatus, current and requested.
     */
    enum class BatchTab(val value: String) { CURRENT("current"), REQUESTED("requested") }

    enum class HelpVideoType(val value: String) {
        ADD_STUDENT("ADD_STUDENT"), PAYMENTS("PAYMENTS"), NOTIFICATION_BOTTOM("NOTIFICATION_BOTTOM"), NOTIFICATION_CENTER("NOTIFICATION_CENTER"),
        CHAT("CHAT"), APP_DOWNLOADS("APP_DOWNLOADS")
    }

    /** A payment order's state as the server reports it. */
    enum class PaymentStatus(val value: String) { PENDING("PENDING"), SUCCESS("SUCCESS"), FAILURE("FAILURE") }

    /** A period of transactions, as the server names it; ALL is no period. */
    enum class DateFilter(val value: String) {
        ALL(""), TODAY("today"), YESTERDAY("yesterday"), WEEK("week"), FIFTEEN_DAYS("15days"),
        MONTH("month"), THREE_MONTHS("3months")
    }

    // ---- tutor home ----
    /** What a notification tells the tutor home to open. */
    enum class NotificationType(private val value: String) {
        /**
         * The string is private and read through getValue(), which for every entry returns the
         * constant's own name.
         */
        BATCH_REQUEST("BATCH_REQUEST"), SMS_REMINDER("SMS_REMINDER"), FEES_PAID_ONLINE("FEES_PAID_ONLINE"),
        PREMIUM_EXPIRY_REMIND("PREMIUM_EXPIRY_REMIND"),
        // ---- student and parent ----
        BATCH_ANNOUNCEMENT("BATCH_ANNOUNCEMENT"), OFFLINE_PAY("OFFLINE_PAY"), BATCH_ATTENDANCE("BATCH_ATTENDANCE"),
        CLASS_FEEDBACK("CLASS_FEEDBACK"), TEST_MARKS("TEST_MARKS"), BATCH_TEST("BATCH_TEST"), BATCH_TIMING("BATCH_TIMING"),
        RESOURCE_ADDED("RESOURCE_ADDED");
        fun getValue() = value
    }

    /**
     * Same private-value pattern as NotificationType, with a single entry.
     */
    enum class MessageNotificationType(private val value: String) { NEW_MESSAGE("NEW_MESSAGE"); fun getValue() = value }

    /**
     * Here the value differs from the name: CHATS reads as SCREEN_CHATS.
     */
    enum class ChatTabType(private val value: String) { CHATS("SCREEN_CHATS"); fun getValue() = value }

    // ---- chat ----
    /** A conversation between two people, or a group. */
    enum class ConversationType(val value: Int) { ONE_2_ONE(1), GROUP(2) }

    /** Where a group conversation comes from; the chat window's layout variant follows it. */
    enum class ConversationSource(val value: Int) { INDIVIDUAL(2), ONLINE_COURSE(5), STUDY_GROUP(8) }

    /** What a chat message event on the socket says: a message was added, received or seen. */
    enum class SocketEventType(val value: String) { ADD("add"), RECEIVE("receive"), SEEN("seen") }

    /** What the shared player is told to do when a home's page changes or the home goes away. */
    enum class PlayerAction { PLAYER_ACTION_PAUSE, PLAYER_ACTION_RESUME, PLAYER_ACTION_STOP }

    // ---- free resources ----
    /** The kind of an online test, TB_CMS numbered as in OnlineTestType; a TB_CMS test keeps its own schedule and attempts. */
    enum class TestType(val value: Int) { TB_CMS(3), SUBJECTIVE(4) }

    // ---- profiles ----
    /** Which contact an organisation keeps for a user: mobile, email or both. */
    enum class SaveUserInfoType(val value: Int) { MOBILE(1), EMAIL(2), BOTH(3) }

    /** Whether the user signed up themselves, so their own contact details are theirs to change. */
    enum class SignUpType(val value: Int) { NO(0), YES(1) }

    /** The kinds of a profile field, as the server names them. */
    enum class InfoType(val value: String) {
        /**
         * URL_LINK and DOCUMENT_UPLOAD are the kinds whose names differ from their strings, url
         * and document.
         */
        TEXT("text"), EMAIL("email"), NUMBER("number"), PERCENT("percent"), MOBILE("mobile"), URL_LINK("url"),
        DATE("date"), RADIO("radio"), SPINNER("spinner"), DOCUMENT_UPLOAD("document")
    }

    /** Profile fields the app checks by their key. */
    enum class InfoKey(val value: String) { EMAIL("email"), AADHAR_NUMBER("aadhar_number"), PAN_NUMBER("pan_number") }
    // ---- fee management ----
    /** How a fee record's tax is charged: none, already in the fee, or added on top of it. */
    enum class TaxType(val value: Int, private val title: String) {
        /**
         * getName() returns the title, so FEES_EXCLUDING_TAX gives "Fees excluding tax", while the
         * built-in name still gives the constant's name.
         */
        NO_TAX(0, "No tax"), FEES_INCLUDING_TAX(1, "Fees including tax"), FEES_EXCLUDING_TAX(2, "Fees excluding tax");

        fun getName() = title

        companion object {
            /**
             * Unknown values fall back to NO_TAX: valueOfTax(1) gives FEES_INCLUDING_TAX, and
             * valueOfTax(7) gives NO_TAX.
             */
            @JvmStatic
            fun valueOfTax(value: Int) = values().firstOrNull { it.value == value } ?: NO_TAX
        }
    }

    /** An instalment's status, in the order the status picker lists them. */
    enum class InstalmentStatus(val value: Int, private val title: String) {
        /**
         * ACTIVE is listed first although its value is 1, so ordinal and value disagree: ACTIVE
         * has ordinal 0 and INACTIVE ordinal 1.
         */
        ACTIVE(1, "Active"), INACTIVE(0, "Inactive");

        fun getName() = title

        /**
         * The picker position is the ordinal, so reordering the constants moves them in the picker
         * without changing their stored values.
         */
        fun getIndex() = ordinal

        companion object {
            /**
             * Unknown values fall back to ACTIVE: findStatusByValue(0) gives INACTIVE, and
             * findStatusByValue(5) gives ACTIVE.
             */
            @JvmStatic
            fun findStatusByValue(value: Int) = values().firstOrNull { it.value == value } ?: ACTIVE
        }
    }
    // ---- broadcasts, categories, feedback and notifications ----
    enum class YesNo(val value: Int) { NO(0), YES(1) }

    /** How a user signed up, as analytics reports it. */
    enum class SignUpSource(val value: String) { DEFAULT("default"), TRUECALLER("truecaller") }

    enum class MessageType(val value: Int) { WITHOUT_ATTACHMENT(1), WITH_ATTACHMENT(2) }

    enum class LandingScreenType(val value: String) { URL("url") }

    // ---- offline downloads ----
    enum class ContentType(val value: Int) { DOCUMENT(2) }

    // ---- assign test ----
    /** A test's kind: held in class, taken online, or a practice paper. */
    enum class TestCategory(val value: Int) { Offline(1), Online(2), Practice(3) }

    /** Where an online test comes from: an outside quiz with a deadline, or the test library. */
    enum class OnlineTestType(val value: Int) { PRO_PROFS(1), CLP_CMS(2), TB_CMS(3) }

    /** The screen a test web page reports it ended on. */
    enum class TestScreen(val value: String) { TEST_LISTING_SCREEN("TEST_LISTING_SCREEN") }
    // ---- course store ----
    /** How a filter's values are picked: any number (CHECK) or one (RADIO). */
    enum class FilterType { CHECK, RADIO }
    // ---- student batch details, homework and survey ----
    /** How a survey question is answered. */
    enum class SurveyQuestionType(val value: String) { SINGLE_SELECT("single_select"), MULTI_SELECT("multi_select"), TEXT("text") }
}
