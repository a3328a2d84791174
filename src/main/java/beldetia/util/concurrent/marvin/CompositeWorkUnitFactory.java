/*
 * Builds one composite work unit per call by asking each wrapped factory, in array order, for a
 * fresh unit; the first factory that throws aborts the whole creation.
 */
package beldetia.util.concurrent.marvin;

import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;

public class CompositeWorkUnitFactory implements WorkUnitFactory {

    private WorkUnitFactory[] factories = null;

    public CompositeWorkUnitFactory(WorkUnitFactory[] factories) {
        this.factories = factories;
    }

    @Override
    public WorkUnit createWorkUnit() throws Exception {
        WorkUnit[] u = new WorkUnit[factories.length];
        for (int i = 0; i < factories.length; i++) {
            u[i] = factories[i].createWorkUnit();
        }
        return new CompositeWorkUnit(u);
    }
}
