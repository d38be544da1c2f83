/*
 * Holds a single Base64 image string in a process-wide mutable singleton.
 */
package com.cyrobex.qcproduction.utlis

object ImageStorage {
    var base64String: String? = null}
