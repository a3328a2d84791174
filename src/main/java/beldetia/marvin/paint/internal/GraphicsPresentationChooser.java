package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.internal.graphics.MAssignerPainter;
import beldetia.marvin.paint.internal.graphics.MAtomSetPointPainter;
import beldetia.marvin.paint.internal.graphics.MBracketPainter;
import beldetia.marvin.paint.internal.graphics.MEFlowPainter;
import beldetia.marvin.paint.internal.graphics.MElectronContainerPainter;
import beldetia.marvin.paint.internal.graphics.MElectronPainter;
import beldetia.marvin.paint.internal.graphics.MEllipsePainter;
import beldetia.marvin.paint.internal.graphics.MObjectPainter;
import beldetia.marvin.paint.internal.graphics.MPointPainter;
import beldetia.marvin.paint.internal.graphics.MPolylinePainter;
import beldetia.marvin.paint.internal.graphics.MRArrowPainter;
import beldetia.marvin.paint.internal.graphics.MRectanglePainter;
import beldetia.marvin.paint.internal.graphics.MTextBoxPainter;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MAssigner;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MElectron;
import beldetia.struc.graphics.MElectronContainer;
import beldetia.struc.graphics.MEllipse;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MTextBox;

import java.util.HashMap;
import java.util.Map;

/**
 * Chooses the painter of a graphics object by its class. A class without a painter of its own is
 * painted by the painter of its nearest superclass that has one; {@link MObjectPainter} is the
 * last resort. The painters hold no state, so one instance of each is shared.
 */
public class GraphicsPresentationChooser {

    private static final Map<Class<?>, GraphicsPainter> PAINTERS =
            new HashMap<Class<?>, GraphicsPainter>();

    static {
        PAINTERS.put(MObject.class, new MObjectPainter());
        PAINTERS.put(MPoint.class, new MPointPainter());
        PAINTERS.put(MAtomSetPoint.class, new MAtomSetPointPainter());
        PAINTERS.put(MElectron.class, new MElectronPainter());
        PAINTERS.put(MElectronContainer.class, new MElectronContainerPainter());
        PAINTERS.put(MPolyline.class, new MPolylinePainter());
        PAINTERS.put(MRArrow.class, new MRArrowPainter());
        PAINTERS.put(MEFlow.class, new MEFlowPainter());
        PAINTERS.put(MAssigner.class, new MAssignerPainter());
        PAINTERS.put(MRectangle.class, new MRectanglePainter());
        PAINTERS.put(MEllipse.class, new MEllipsePainter());
        PAINTERS.put(MBracket.class, new MBracketPainter());
        PAINTERS.put(MTextBox.class, new MTextBoxPainter());
    }

    /**
     * Returns the painter of a graphics object class.
     *
     * @param c the class of the object
     * @return the painter, never null
     */
    public GraphicsPainter getGraphicsPainter(Class<?> c) {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            GraphicsPainter p = PAINTERS.get(k);
            if (p != null) {
                return p;
            }
        }
        return PAINTERS.get(MObject.class);
    }
}
