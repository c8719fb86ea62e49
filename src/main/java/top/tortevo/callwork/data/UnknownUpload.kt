package top.tortevo.callwork.data

import java.io.IOException

/**
 * Signals that the site may or may not have stored the upload.
 */
class UnknownUpload : IOException("网站接收结果未确认，请到网站核对后再重试，避免重复上传")
