// Stand-in for the platform's interface: through it the platform's GPT calls an action.
package kd.bos.form.gpt;

import java.util.Map;

public interface IGPTAction {

    Map<String, String> invokeAction(String action, Map<String, String> params);
}
