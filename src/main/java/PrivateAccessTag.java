/**
 * Has no members; only its type selects ItemData's constructor.
 */
class PrivateAccessTag {

	// Marker type used only to reach ItemData's private constructor.
}
