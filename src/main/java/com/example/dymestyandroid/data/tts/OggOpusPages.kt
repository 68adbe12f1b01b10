/*
 * Parses a byte stream of Ogg pages that carry one logical stream, checks every page and rebuilds
 * the packets, which may span lacing segments and pages. feed appends the input to buffered in
 * chunks of at most 8192 bytes and then takes out each complete page. For each page it checks the
 * capture pattern, version, CRC, flags, serial and sequence, then splits the body into packets
 * using the segment table. Each page goes to onPage before the next page is parsed. Call feed any
 * number of times, then call finish to confirm that the stream ended with EOS and no bytes are
 * left over.
 */
package com.example.dymestyandroid.data.tts

import java.io.ByteArrayOutputStream

class OggOpusPages(private val onPage: suspend (Page) -> Unit) {
    data class Page(
        val flags: Int,
        val granule: Long,
        val packets: List<ByteArray>,
    )

    /**
     * Incremented once a page passes the serial and sequence checks, and reported in the
     * sequence-gap message.
     */
    var pagesAccepted = 0L
        private set
    var eos = false
        private set

    /**
     * Holds bytes received but not yet consumed as a complete page, so a partial header or body
     * waits here for the next feed.
     */
    private var buffered = ByteArray(0)
    private var nextSequence = 0L
    /**
     * Stays null until the first page, which must be a BOS page with sequence 0; its serial then
     * pins every later page.
     */
    private var serial: Long? = null
    /**
     * Accumulates a packet whose segments may run across pages; it is non-empty between pages
     * exactly when the next page must set the continuation flag.
     */
    private val packet = ByteArrayOutputStream()

    suspend fun feed(bytes: ByteArray) {
        var offset = 0
        while (offset < bytes.size) {
            check(!eos) { "Data after Ogg EOS" }
            val count = minOf(8192, bytes.size - offset)
            buffered += bytes.copyOfRange(offset, offset + count)
            offset += count
            // The fixed header is 27 bytes and byte 26 gives the table size; segments of 255, 255
            // and 10 give a header of 30, a body of 520 and a page of 550 bytes.
            while (buffered.size >= 27) {
                check(buffered.copyOfRange(0, 4).contentEquals("OggS".toByteArray())) { "Invalid Ogg capture" }
                check(buffered[4] == 0.toByte()) { "Unsupported Ogg version" }
                val segments = buffered[26].toInt() and 0xff
                val headerSize = 27 + segments
                if (buffered.size < headerSize) break
                val bodySize = (27 until headerSize).sumOf { buffered[it].toInt() and 0xff }
                val pageSize = headerSize + bodySize
                if (buffered.size < pageSize) break
                val page = buffered.copyOfRange(0, pageSize)
                buffered = buffered.copyOfRange(pageSize, buffered.size)
                val checksum = le32(page, 22)
                // The CRC is computed with its own field zeroed, so bytes 22 to 25 are cleared
                // before the check.
                page.fill(0, 22, 26)
                check(crc(page) == checksum) { "Invalid Ogg CRC" }
                val flags = page[5].toInt() and 0xff
                // Only the continuation (1), BOS (2) and EOS (4) bits may be set.
                check(flags and 0xf8 == 0) { "Invalid Ogg flags" }
                val streamSerial = le32(page, 14)
                val sequence = le32(page, 18)
                val currentSerial = serial
                if (currentSerial == null) {
                    check(flags == 2 && sequence == 0L) { "Missing Ogg BOS" }
                    serial = streamSerial
                } else {
                    check(flags and 2 == 0 && streamSerial == currentSerial) { "Unexpected Ogg logical stream" }
                }
                check(sequence == nextSequence) {
                    "Ogg page sequence gap expected=$nextSequence actual=$sequence pagesAccepted=$pagesAccepted"
                }
                // Sequence numbers are unsigned 32-bit, so 0xffffffff wraps to 0.
                nextSequence = (nextSequence + 1) and 0xffff_ffff
                pagesAccepted++
                check((flags and 1 == 0) == (packet.size() == 0)) { "Invalid Ogg continuation" }
                val packets = ArrayList<ByteArray>()
                var position = headerSize
                for (index in 27 until headerSize) {
                    val length = page[index].toInt() and 0xff
                    check(packet.size() + length <= 65536) { "Oversized Ogg packet" }
                    packet.write(page, position, length)
                    position += length
                    // A lacing value below 255 ends a packet, while 255 continues it, so a
                    // 510-byte packet is laced as 255, 255, 0.
                    if (length < 255) {
                        packets.add(packet.toByteArray())
                        packet.reset()
                    }
                }
                val granule = le64(page, 6)
                // The 64-bit field is read as signed; -1 marks a page on which no packet
                // completes.
                check(granule >= 0 || granule == -1L) { "Invalid Ogg granule" }
                check(packets.isNotEmpty() && granule >= 0 || packets.isEmpty() && granule == -1L) {
                    "Missing Ogg granule"
                }
                eos = flags and 4 != 0
                // An EOS page must complete at least one packet and leave none pending.
                check(!eos || (packet.size() == 0 && packets.isNotEmpty())) { "Incomplete Ogg EOS" }
                onPage(Page(flags, granule, packets))
                if (eos) {
                    check(buffered.isEmpty()) { "Data after Ogg EOS" }
                    break
                }
            }
        }
    }

    fun finish() {
        check(eos && buffered.isEmpty() && packet.size() == 0) { "Truncated Ogg stream or missing EOS" }
    }

    companion object {
        internal fun le16(source: ByteArray, at: Int) = (source[at].toInt() and 0xff) or ((source[at + 1].toInt() and 0xff) shl 8)

        internal fun le32(source: ByteArray, at: Int): Long {
            var value = 0L
            // Reads little-endian bytes into a Long, so unsigned 32-bit values stay non-negative.
            for (byteOffset in 0..3) value = value or ((source[at + byteOffset].toLong() and 0xff) shl (byteOffset * 8))
            return value
        }

        private fun le64(source: ByteArray, at: Int): Long {
            var value = 0L
            for (byteOffset in 0..7) {
                value = value or ((source[at + byteOffset].toLong() and 0xff) shl (byteOffset * 8))
            }
            return value
        }

        // Ogg page CRC-32: polynomial 0x04c11db7, MSB-first, zero initial value, no final xor
        internal fun crc(source: ByteArray): Long {
            var checksum = 0
            source.forEach { byte ->
                checksum = checksum xor ((byte.toInt() and 0xff) shl 24)
                repeat(8) {
                    // A set top bit makes the Int negative; shifting that bit out xors in the
                    // polynomial.
                    checksum = (checksum shl 1) xor if (checksum < 0) 0x04c11db7 else 0
                }
            }
            return checksum.toLong() and 0xffff_ffff
        }
    }
}
