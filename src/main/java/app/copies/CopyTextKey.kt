package app.copies

/** Keys of the common texts that the accept/reject screens name. */
enum class CopyTextKey {
    ACCEPT,
    ACCEPT_ALL,
    CANCEL,
    CLOSE,
    COLLEAGUES,
    NO,
    NO_COLLEAGUE_AVAILABLE,
    NO_RESULT_FOUND,
    REJECT,
    RETRY,
    TENTATIVE_PARTICIPANTS,
    YES,
}
