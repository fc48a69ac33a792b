/*
 * Orders RightDip entries by ascending frame rate f; any element that is not a RightDip makes the
 * casts throw.
 */
package com.talranex.common.camera

import com.talranex.model.data.RightDip

internal class FrameRateComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return (o1 as RightDip).f.compareTo((o2 as RightDip).f)
    }
}
