/*
 * IOException subtype with a fixed message; IOException handlers catch it too.
 */
package top.tortevo.callwork.data

import java.io.IOException

class AuthenticationRequired : IOException("登录已失效，请重新登录网站账号")
