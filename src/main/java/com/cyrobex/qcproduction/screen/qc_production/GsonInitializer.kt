/*
 * Builds a Gson instance that pretty-prints its output, for callers needing one.
 */
package com.cyrobex.qcproduction.screen.qc_production

import com.google.gson.Gson
import com.google.gson.GsonBuilder

// Builds a pretty-printing Gson instance
internal object GsonInitializer : () -> Gson {
    override fun invoke(): Gson = GsonBuilder().setPrettyPrinting().create()
}
