// Stand-in for Anko's ctx, which no registry here serves: a context is its own ctx.
package org.jetbrains.anko

import android.content.Context

val Context.ctx: Context
    get() = this
