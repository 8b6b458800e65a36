package unnamed;

public final class Metrics {
    /** Gap in pixels between stacked bars, scaled with the screen. */
    public static int getPadding() {
        return BaseScreen.scale(2);
    }
}
