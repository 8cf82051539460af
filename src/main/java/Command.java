/**
 * Empty class with no fields or behaviour of its own.
 */
public class Command {}
