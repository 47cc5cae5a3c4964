// Part of the stand-in for the event server, which can't be had here (see EventServer.kt): routes it answers.
package server

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

private val RECEIPT_TYPES = setOf("image/jpeg", "image/png", "image/svg+xml", "application/pdf")

/**
 * Reimbursement: each program's settings and the meetings that must be held before it opens, the
 * signed-in user's requests, and their receipts (added, changed and deleted while a request is a draft).
 */
fun EventServer.reimbursementRoutes() {
    seed("reimbursement")

    fun program(cId: Any?) = db["reimbursementPrograms"].objects().firstOrNull { it["cId"] == cId }
        ?: throw ApiError(404, "There is no reimbursement for this program.")

    fun view(request: JsonObject): Map<String, Any?> = request + mapOf(
        "totalAmount" to request["receipts"].objects().sumOf { (it["amount"] as Number).toDouble() },
        "maxReceipts" to program(request["cId"])["maxReceipts"],
    )

    fun owned(req: Request): JsonObject {
        val regKey = registration(req)["regKey"]
        return db["reimbursements"].objects().firstOrNull { it["id"] == req.params["id"]!!.toLong() && it["regKey"] == regKey }
            ?: throw ApiError(404, "No such reimbursement request.")
    }

    fun draft(req: Request) = owned(req).also {
        if (it["status"] != "DRAFT") throw ApiError(409, "This request can no longer be changed.")
    }

    /** Checks a receipt's fields from [body] and writes them to [receipt]; an edit may keep its file. */
    fun write(body: JsonObject, receipt: JsonObject): JsonObject {
        val description = (body["description"] as? String)?.trim()
        val amount = (body["amount"] as? Number)?.toDouble()
        if (description.isNullOrEmpty()) throw ApiError(400, "Please describe the receipt.")
        if (amount == null || amount <= 0) throw ApiError(400, "Please enter an amount above zero.")
        val url = body["imageUrl"] ?: receipt["imageUrl"] ?: throw ApiError(400, "Please attach the receipt.")
        val type = if (body["imageUrl"] != null) body["mimeType"] else receipt["mimeType"]
        if (type !in RECEIPT_TYPES) throw ApiError(400, "A receipt must be an image or a PDF file.")
        receipt.putAll(mapOf("description" to description, "amount" to amount, "imageUrl" to url, "mimeType" to type))
        return receipt
    }

    fun receiptId(req: Request) = req.params["receiptId"]!!.toLong()

    get("reimbursements/programs/{cId}") { req ->
        user(req)
        val program = program(req.params["cId"]!!.toLong())
        mapOf("cId" to program["cId"], "schedules" to program["meetings"].objects().filter { it["held"] != true }.map { it - "held" })
    }

    get("reimbursements") { req ->
        val regKey = registration(req)["regKey"]
        val cId = req.query["cId"]?.toLongOrNull()
        db["reimbursements"].objects().filter { it["regKey"] == regKey && it["cId"] == cId }.map(::view)
    }

    get("reimbursements/{id}") { req -> view(owned(req)) }

    post("reimbursements/{id}/receipts") { req ->
        val request = draft(req)
        val receipts = request["receipts"].list()
        if (receipts.size >= (program(request["cId"])["maxReceipts"] as Number).toInt()) throw ApiError(400, "No more receipts can be added.")
        val id = (db["reimbursements"].objects().flatMap { it["receipts"].objects() }.maxOfOrNull { it["id"] as Long } ?: 0L) + 1
        val date = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
        receipts += write(req.json(), linkedMapOf("id" to id, "date" to date))
        view(request)
    }

    put("reimbursements/{id}/receipts/{receiptId}") { req ->
        val request = draft(req)
        val receipt = request["receipts"].objects().firstOrNull { it["id"] == receiptId(req) } ?: throw ApiError(404, "No such receipt.")
        write(req.json(), receipt)
        view(request)
    }

    delete("reimbursements/{id}/receipts/{receiptId}") { req ->
        val request = draft(req)
        if (!request["receipts"].list().removeIf { it.obj()["id"] == receiptId(req) }) throw ApiError(404, "No such receipt.")
        view(request)
    }
}
