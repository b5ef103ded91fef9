/*
 * Pairs a code string with a used counter; the no-argument constructor gives empty and zero.
 */
package pl.renbelio.LOCAL_TOURS.models

class QrCode(
    val qrcode: String,
    val used: Int
) {
    constructor() : this("",0)
}
