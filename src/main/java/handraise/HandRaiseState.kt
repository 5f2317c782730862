/*
 * Only names the stages; no transition logic is held here.
 */
package handraise

/**
 * The stages of a student's hand raise in the live room. The student asks (HR_REQ) and may
 * withdraw (HR_REQ_WITHDRAW, or HR_REQ_ACC_WITHDRAW once accepted); the tutor accepts (HR_ACC) or
 * rejects. The room's messages name the tutor-side steps HR_REQUESTED, HR_ACCEPTED,
 * HR_REJECTED, HR_REVOKED and HR_EXPIRED.
 */
enum class HandRaiseState {
    /**
     * No hand raise is under way.
     */
    HR_NONE,
    HR_REQ,
    HR_ACC,
    HR_REQ_WITHDRAW,
    HR_REQ_ACC_WITHDRAW,
    HR_REQUESTED,
    HR_ACCEPTED,
    HR_REJECTED,
    HR_REVOKED,
    HR_EXPIRED
}
