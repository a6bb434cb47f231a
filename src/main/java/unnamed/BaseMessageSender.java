package unnamed;

public class BaseMessageSender  {
}
