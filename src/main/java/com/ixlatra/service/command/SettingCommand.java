/*
 * Reads or writes a setting through the app's ISettingsManager. The first argument selects "get"
 * or "set", matched without regard to case, and the remaining arguments go to the chosen helper. A
 * trailing plan uid targets a plan setting; without it, the general setting is used. For example,
 * "set k v 42" writes k=v for plan 42, and "get k" reads the general setting k.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.command.CommandUsageException;
import com.renrilin.keys.PlanUid;
import com.renrilin.service.settings.ISettingsManager;

import java.util.Arrays;

public class SettingCommand extends AServiceCommand {

	public interface SubCommand {
		String GET = "get";
		String SET = "set";
	}

	/**
	 * Set at the start of execute so the helpers can write their output to it; the helpers rely on
	 * that assignment happening first.
	 */
	private CommandResult result;

	@Override
	public void execute(CommandResult result, String... args) throws Exception {
		this.result = result;

		if (args.length < 1) {
			result.setUsageError();
			return;
		}

		final String cmd = args[0];
		// With only a subcommand, this yields an empty array.
		final String[] params = Arrays.copyOfRange(args, 1, args.length);

		if (SubCommand.GET.equalsIgnoreCase(cmd)) {
			displaySettingValue(params);
		} else if (SubCommand.SET.equalsIgnoreCase(cmd)) {
			updateSettingValue(params);
		} else {
			result.setUsageError();
		}
	}

	private void displaySettingValue(String... params) throws CommandUsageException {
		final String key = getArgument(0, true, params);
		final String planUidStr = getArgument(1, false, params);

		ISettingsManager sm = app.getSettingsManager();
		String value = null;

		if (planUidStr != null) {
			// Long.parseLong throws NumberFormatException for non-numeric text, and that exception
			// propagates out of execute.
			value = sm.getPlanSetting(PlanUid.of(Long.parseLong(planUidStr)), key, null);
		} else {
			value = sm.getGeneralSetting(key, null);
		}

		result.setResult(value);
	}

	private void updateSettingValue(String... params) throws CommandUsageException {
		final String key = getArgument(0, true, params);
		final String value = getArgument(1, true, params);
		final String planUidStr = getArgument(2, false, params);

		ISettingsManager sm = app.getSettingsManager();

		if (planUidStr != null) {
			sm.setPlanSetting(PlanUid.of(Long.parseLong(planUidStr)), key, value);
		} else {
			sm.setGeneralSetting(key, value);
		}

		// The confirmation text is returned whichever scope was written.
		result.setResult("Setting Updated");
	}
}
