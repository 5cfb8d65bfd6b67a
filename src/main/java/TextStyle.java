/**
 * The height bound that text fitting passes to layoutLines when the text may run long.
 */
final class TextStyle {
    /**
     * Raising or lowering this changes how tall long fitted text may lay out.
     */
    static final int maxHeight = 1000;
}
