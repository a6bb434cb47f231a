package unnamed;

public class BaseSendingTask  {
}
