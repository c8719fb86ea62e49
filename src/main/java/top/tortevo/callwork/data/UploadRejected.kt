/*
 * An IOException subtype, so handlers catching IOException also receive it.
 */
package top.tortevo.callwork.data

import java.io.IOException

class UploadRejected(message: String) : IOException(message)
