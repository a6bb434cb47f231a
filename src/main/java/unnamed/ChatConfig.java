package unnamed;

public class ChatConfig  {
}
