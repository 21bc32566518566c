/*
 * Pairs a page's bytes with a status. equals, hashCode and toString are overridden because the
 * data-class versions compare and print the ByteArray by reference. These versions use its
 * contents instead, so equal bytes and type mean equal PageData.
 */
package pl.raldefen.reader.newarchitecture

data class PageData(
    val pageBytes: ByteArray,
    val pageType: PageType
) {
    enum class PageType {
        OK, UNAVAILABLE
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PageData

        if (!pageBytes.contentEquals(other.pageBytes)) return false
        return pageType == other.pageType
    }

    override fun hashCode(): Int {
        return pageBytes.contentHashCode() * 31 + pageType.hashCode()
    }

    override fun toString(): String {
        return "PageData(pageBytes=${pageBytes.contentToString()}, pageType=$pageType)"
    }
}
