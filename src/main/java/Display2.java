final class Display2 {
}
