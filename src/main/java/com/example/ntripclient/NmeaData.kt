package com.example.ntripclient

// Position and quality read from one GGA sentence. A missing or unparsable field is null.
data class NmeaData(
    val latitude: Double?,
    val longitude: Double?,
    val altitude: Double?,
    val hdop: Double?,
    val fixQuality: Int?,
    val satellites: Int?
) {
    companion object {
        /** Parses any talker's GGA sentence ($GPGGA, $GNGGA, ...); null for other sentences. */
        internal fun fromGga(sentence: String): NmeaData? {
            val f = sentence.trim().substringBefore('*').split(',')
            if (!f[0].startsWith("$") || !f[0].endsWith("GGA")) return null
            fun field(i: Int) = f.getOrElse(i) { "" }
            return NmeaData(
                degrees(field(2), field(3) == "S"),
                degrees(field(4), field(5) == "W"),
                field(9).toDoubleOrNull(),
                field(8).toDoubleOrNull(),
                field(6).toIntOrNull(),
                field(7).toIntOrNull()
            )
        }

        // ddmm.mmmm or dddmm.mmmm to decimal degrees.
        private fun degrees(value: String, negative: Boolean): Double? {
            val v = value.toDoubleOrNull() ?: return null
            val deg = (v / 100).toInt()
            val d = deg + (v - deg * 100) / 60
            return if (negative) -d else d
        }
    }
}
