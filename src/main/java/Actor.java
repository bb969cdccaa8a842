final class Actor {
}
