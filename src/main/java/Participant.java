/**
 * A side of a match; the result screen tells the winner by comparing references.
 */
final class Participant {
}
