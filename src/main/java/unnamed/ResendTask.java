package unnamed;

public class ResendTask extends CallbackTask {
}
