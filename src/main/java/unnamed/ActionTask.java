package unnamed;

public class ActionTask extends CallbackTask {
}
