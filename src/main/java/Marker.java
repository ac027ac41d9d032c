/**
 * Declares an empty class with no fields, methods or behaviour.
 */
class Marker {}
