/*
 * Dispatches a click by integer code: 0 shows the binding's keyboard, 1 opens the tools panel
 * through the keyboard listener, 2 runs a stored Runnable, and any other code shows a fixed
 * informational dialog over the main activity. The target must match the cast for its code.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;

import com.cyvevel.crabinput.CrabKeyboard;
import com.cyvevel.crabinput.MainActivity;

public final class ClickAction implements View.OnClickListener {
	public final Object target;
	public final int action;
	public ClickAction(Object target, int action) { this.action = action; this.target = target; }
    @Override public void onClick(View ignored) {
		switch(action){
			case 0: ((CrabKeyboard.Binding) target).show(); break;
			case 1: ((KeyboardView) target).listener.handleCommand("tools"); break;
			case 2: ((Runnable) target).run(); break;
			default: new AlertDialog.Builder((MainActivity) target)
					.setTitle("蟹蟹输入适配改版")
					.setMessage("MIT允许商用。基于CrabKeyboard词库，由Mira重写RTOS及Android应用内适配。原作者Tobin、Quill；词频jieba。\n\n键盘仅由接入它的应用使用，不更改系统默认输入法。不申请网络权限，不保存输入内容。\n\n开发者接入与源码：code.example/dev/keyboard-rtos")
					.setPositiveButton("知道了", null).show();
		}
	}
}
