/**
 * The forge screen's state that the pet roster resets.
 */
public final class ForgeScreen {
	// Whether the forge shows a deity (pet) in detail.
	public static boolean inDeityDetail;
}
