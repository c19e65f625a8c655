/*
 * Builds the byte stream for an ESC/POS receipt printer from a loosely typed order map.
 * buildPayload sends setup commands and a large centered reference block, then the receipt body as
 * GB18030 text, then line feeds and a cut. The body is laid out in fixed 48-column lines by the
 * center, line and pair helpers. Values are read through tolerant accessors that turn missing,
 * null or wrongly typed entries into empty strings, zero or empty lists.
 */
package nz.co.renbelix.megaplus_selforder_android

import java.nio.charset.Charset

object ReceiptEscPosFormatter {
    /**
     * Column count used by every padding, truncation and separator helper.
     */
    private const val LINE_WIDTH = 48
    private const val PRINT_WIDTH_DOTS = 576

    private val ESC_POS_INIT = byteArrayOf(0x1B, 0x40)
    private val CHINESE_MODE_ON = byteArrayOf(0x1C, 0x26)
    private val FONT_A = byteArrayOf(0x1B, 0x4D, 0x00)
    private val ALIGN_LEFT = byteArrayOf(0x1B, 0x61, 0x00)
    private val ALIGN_CENTER = byteArrayOf(0x1B, 0x61, 0x01)
    private val TEXT_SIZE_NORMAL = byteArrayOf(0x1D, 0x21, 0x00)
    private val TEXT_SIZE_4X = byteArrayOf(0x1D, 0x21, 0x33)
    /**
     * Both the body and the reference block use this charset, so Chinese titles encode
     * consistently.
     */
    private val RECEIPT_CHARSET: Charset = Charset.forName("GB18030")

    /**
     * Init comes first because it resets the settings that follow. Margin and width are set before
     * any text. Alignment goes back to left after the centered reference block.
     */
    fun buildPayload(orderMap: Map<*, *>): ByteArray {
        val receiptText = buildReceiptText(orderMap).toByteArray(RECEIPT_CHARSET)

        // Trailing line feeds, then feed and cut the paper
        return ESC_POS_INIT +
            CHINESE_MODE_ON +
            FONT_A +
            setLeftMargin(0) +
            setPrintAreaWidth(PRINT_WIDTH_DOTS) +
            ALIGN_CENTER +
            buildTopReferencePayload(orderMap) +
            ALIGN_LEFT +
            receiptText +
            byteArrayOf(0x0A, 0x0A, 0x0A) +
            byteArrayOf(0x1D, 0x56, 0x42, 0x00)
    }

    /**
     * A products value that is not a List counts as empty.
     */
    fun hasReceiptContent(orderMap: Map<*, *>): Boolean {
        return stringValue(orderMap, "original_reference").isNotEmpty() ||
            listValue(orderMap["products"]).isNotEmpty()
    }

    /**
     * Product entries that are not maps are skipped silently.
     */
    private fun buildReceiptText(orderMap: Map<*, *>): String {
        val receipt = StringBuilder()
        val products = listValue(orderMap["products"])

        receipt.appendLine(center("SELF ORDER RECEIPT"))
        receipt.appendLine(line())

        products.forEach { item ->
            val product = mapValue(item) ?: return@forEach
            appendProduct(receipt, product)
        }

        appendInvoicePayment(receipt, orderMap)
        receipt.appendLine()
        receipt.appendLine(center("Thank you"))
        return receipt.toString()
    }

    /**
     * Quantity prints through toInt, which truncates, so 2.7 shows as x2 and a missing quantity
     * shows as x0.
     */
    private fun appendProduct(receipt: StringBuilder, product: Map<*, *>) {
        val title = stringValue(product, "title")
        val titleCn = stringValue(product, "title_cn")
        val quantity = numberValue(product, "order_qty")
        val price = numberValue(product, "incl_gst")

        if (title.isNotEmpty()) {
            receipt.appendLine(title.take(LINE_WIDTH))
        }
        if (titleCn.isNotEmpty()) {
            receipt.appendLine(("* $titleCn").take(LINE_WIDTH))
        }
        appendProductOptions(receipt, product)

        // For example, "  x2" with "$12.50" gives a 4-character label, 38 spaces and the price at
        // the right edge.
        receipt.appendLine(pair("  x${quantity.toInt()}", money(price)))
    }

    /**
     * An option is skipped only when both fields are empty.
     */
    private fun appendProductOptions(receipt: StringBuilder, product: Map<*, *>) {
        val options = listValue(product["options"])
        options.forEach { item ->
            val option = mapValue(item) ?: return@forEach
            val titleCn = stringValue(option, "title_cn")
            val original = stringValue(option, "original")
            if (titleCn.isEmpty() && original.isEmpty()) return@forEach

            // trimEnd drops the trailing space when original is empty. An empty titleCn with
            // original "Large" yields "*  Large".
            receipt.appendLine(("* $titleCn $original").trimEnd().take(LINE_WIDTH))
        }
    }

    /**
     * Reference, date and payment lines appear only when non-empty, and Subtotal and GST only when
     * above zero. Qty, Total and Paid always print, so a missing total shows $0.00.
     */
    private fun appendInvoicePayment(receipt: StringBuilder, orderMap: Map<*, *>) {
        val reference = stringValue(orderMap, "original_reference")
        val createdAt = stringValue(orderMap, "create_time")
        val paymentType = paymentType(orderMap)
        val totalQuantity = numberValue(orderMap, "order_qty")
        val subtotal = numberValue(orderMap, "order_subtotal")
        val gst = numberValue(orderMap, "order_gst")
        val total = numberValue(orderMap, "order_incl_gst")

        receipt.appendLine(line())
        receipt.appendLine(center("INV / PAYMENT"))
        receipt.appendLine(line())

        if (reference.isNotEmpty()) {
            receipt.appendLine(pair("Inv No", reference))
        }
        if (createdAt.isNotEmpty()) {
            receipt.appendLine(pair("Date", createdAt))
        }
        if (paymentType.isNotEmpty()) {
            receipt.appendLine(pair("Payment", paymentType))
        }
        receipt.appendLine(pair("Qty", totalQuantity.toInt().toString()))
        if (subtotal > 0.0) {
            receipt.appendLine(pair("Subtotal", money(subtotal)))
        }
        if (gst > 0.0) {
            receipt.appendLine(pair("GST", money(gst)))
        }
        receipt.appendLine(pair("Total", money(total)))
        if (paymentType.isNotEmpty()) {
            receipt.appendLine(pair("Paid By", paymentType))
        }
        receipt.appendLine(pair("Paid", money(total)))
    }

    /**
     * Only the reference bytes sit between TEXT_SIZE_4X and TEXT_SIZE_NORMAL, so the separators
     * and later text print at normal size. An empty reference still leaves a blank enlarged line.
     */
    private fun buildTopReferencePayload(orderMap: Map<*, *>): ByteArray {
        val reference = stringValue(orderMap, "original_reference")
        val separator = "*".repeat(LINE_WIDTH)
        val topLines = ("$separator\n").toByteArray(RECEIPT_CHARSET)
        val referenceLines = ("$reference\n").toByteArray(RECEIPT_CHARSET)
        val bottomLines = ("$separator\n" + "\n").toByteArray(RECEIPT_CHARSET)

        return topLines +
            TEXT_SIZE_4X +
            referenceLines +
            TEXT_SIZE_NORMAL +
            bottomLines
    }

    /**
     * Pads on the left only, using integer division. "Thank you" (9 characters) gets (48-9)/2 = 19
     * spaces.
     */
    private fun center(value: String): String {
        if (value.length >= LINE_WIDTH) return value.take(LINE_WIDTH)
        val leftPadding = (LINE_WIDTH - value.length) / 2
        return " ".repeat(leftPadding) + value
    }

    private fun line(): String = "-".repeat(LINE_WIDTH)

    /**
     * The value stays right-aligned and the label is cut so that at least one space separates
     * them. "Total" with "$12.50" gets 37 spaces. A value of 47 or more characters is returned
     * alone.
     */
    private fun pair(label: String, value: String): String {
        val available = LINE_WIDTH - value.length
        if (available <= 1) return value.take(LINE_WIDTH)

        val safeLabel = label.take(available - 1)
        val spaces = LINE_WIDTH - safeLabel.length - value.length
        return safeLabel + " ".repeat(spaces) + value
    }

    private fun money(value: Double): String {
        // For example, 12.5 becomes "$12.50".
        return "\$${String.format("%.2f", value)}"
    }

    private fun paymentType(orderMap: Map<*, *>): String {
        val orderPaymentType = stringValue(orderMap, "order_payment_type")
        // order_payment_type wins when present; otherwise payment_method is used.
        if (orderPaymentType.isNotEmpty()) return orderPaymentType
        return stringValue(orderMap, "payment_method")
    }

    private fun stringValue(map: Map<*, *>?, key: String): String {
        val value = map?.get(key) ?: return ""
        // A value whose text is "null" is treated as empty.
        return value.toString().takeIf { it != "null" } ?: ""
    }

    private fun numberValue(map: Map<*, *>, key: String): Double {
        // Unparseable strings and values of any other type read as 0.0.
        return when (val value = map[key]) {
            is Number -> value.toDouble()
            is String -> value.toDoubleOrNull() ?: 0.0
            else -> 0.0
        }
    }

    private fun mapValue(value: Any?): Map<*, *>? = value as? Map<*, *>

    private fun listValue(value: Any?): List<*> = value as? List<*> ?: emptyList<Any>()

    /**
     * Splits the width into low and high bytes. 576 gives nL = 64 and nH = 2, since 2*256+64 =
     * 576. Bits above 16 are dropped.
     */
    private fun setPrintAreaWidth(widthDots: Int): ByteArray {
        val nL = (widthDots and 0xFF).toByte()
        val nH = ((widthDots shr 8) and 0xFF).toByte()
        return byteArrayOf(0x1D, 0x57, nL, nH)
    }

    /**
     * Uses the same low/high byte split as the width, so 0 sends two zero bytes.
     */
    private fun setLeftMargin(marginDots: Int): ByteArray {
        val nL = (marginDots and 0xFF).toByte()
        val nH = ((marginDots shr 8) and 0xFF).toByte()
        return byteArrayOf(0x1D, 0x4C, nL, nH)
    }
}
