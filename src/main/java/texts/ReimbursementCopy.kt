/*
 * Copy keys for two reimbursement screen titles.
 */
package texts

enum class ReimbursementCopy { MY_REIMBURSEMENT_TITLE, REIMBURSEMENT_MEETINGS_TITLE }
