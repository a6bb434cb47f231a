package unnamed;

public class TextSendingTask extends BaseSendingTask {
}
