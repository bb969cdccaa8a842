final class Store {
}
