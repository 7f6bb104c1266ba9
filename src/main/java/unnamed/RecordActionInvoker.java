/*
 * Adapts a one-argument function into a two-argument callback whose first argument must be a
 * Record, otherwise a ClassCastException is thrown. Mode 0 routes the call to
 * PropertySelector.ActionBuilder.f and any other mode to h, passing the function, the record and
 * the second argument unchanged.
 */
package unnamed;

import expo.modules.kotlin.records.Record;
import expo.modules.kotlin.records.formatters.PropertySelector;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class RecordActionInvoker implements Function2 {
    public final Function1 transform;
    public final int mode;

    public RecordActionInvoker(int mode, Function1 f) {
        this.mode = mode;
        this.transform = f;
    }


    @Override
    public final Object invoke(Object p1, Object p2) {
        Record record = (Record)p1;
        switch(this.mode) {
            case 0:
                return PropertySelector.ActionBuilder.f(this.transform, record, p2);

            default:
                return PropertySelector.ActionBuilder.h(this.transform, record, p2);
        }
    }
}
