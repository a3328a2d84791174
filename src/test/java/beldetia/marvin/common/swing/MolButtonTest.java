package beldetia.marvin.common.swing;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Display options set through a molecule button reach its painter.
 */
class MolButtonTest {

    @Test
    void setDispoptsChangesOnlyTheMaskedBits() {
        MolButton button = new MolButton("x");
        button.setPainter(new MolPainter(new MolPainterCommon()));
        int before = button.getDispopts();
        // implicit H level (bits 0-1) to 3; nothing else changes
        button.setDispopts(0x3, 0xff);
        assertEquals((before & ~0x3) | 0x3, button.getDispopts());
    }
}
