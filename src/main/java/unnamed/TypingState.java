package unnamed;

public class TypingState  {
}
