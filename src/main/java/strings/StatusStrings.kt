/*
 * Status copy keys typed as CopyText, shown for example as "Status pending", "Status sent" and
 * "Status declined".
 */
package strings

import copies.CopyText

enum class StatusStrings : CopyText { STATUS_PENDING, STATUS_SENT, STATUS_DECLINED }
