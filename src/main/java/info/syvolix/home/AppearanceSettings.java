/*
 * Shows a list of appearance options, one "label: current choice" line per option in the order
 * given by order, followed by a reset entry. Picking an option opens a single-choice dialog; the
 * choice is stored, both dialogs close, activity.applyAppearance restyles the home screen, and the
 * list reopens with focus on the same line. Picking reset asks for confirmation first, then clears
 * every option in the same way.
 */
package info.syvolix.home;

/** Appearance settings dialog. */
final class AppearanceSettings {
    static void show(MainActivity activity) {
        show(activity, 0);
    }

    /**
     * selection is the list position to focus when the list is reopened after a change.
     */
    private static void show(MainActivity activity, int selection) {
        String[] labels = activity.getResources().getStringArray(R.array.appearance_labels);
        // Indexed by field number, the same index Appearance.KEYS uses.
        int[] optionArrays = {
                R.array.appearance_sizes, R.array.appearance_sizes, // 0, 1
                R.array.appearance_button_sizes, R.array.appearance_shapes, R.array.appearance_surfaces, // 2, 3, 4
                R.array.appearance_colors, R.array.appearance_focuses, R.array.appearance_headers, R.array.appearance_schemes, R.array.appearance_sizes, // 5, 6, 7, 8, 9
                R.array.appearance_channel_sizes, R.array.appearance_app_labels}; // 10, 11
        // One slot beyond the labels holds the reset entry.
        String[] items = new String[labels.length + 1];
        // Display order of the options in the list.
        int[] order =
                {8, 0, 11, 1, 10, 9, 2, 3, 4, 5, 6, 7};
        for (int index = 0; index < labels.length; index++)
            items[index] = labels[order[index]] + ": " + activity.getResources()
                    .getStringArray(optionArrays[order[index]])[Appearance.get(activity, order[index])];
        items[labels.length] = activity.getString(R.string.appearance_reset);
        StableDialog dialog = new StableDialog(activity).focusItem(selection).icons(15, 2, 2, 2, 2, 15, 15, 3, 5, 4);
        dialog.setTitle(R.string.appearance_title).setItems(items, (pickerDialog, position) -> {
            // The position one past the last option is the reset entry.
            if (position == labels.length) {
                new StableDialog(activity).setTitle(R.string.appearance_reset)
                        .setMessage(R.string.appearance_reset_hint)
                        .setPositiveButton(android.R.string.ok, (confirm, ok) -> {
                            pickerDialog.dismiss();
                            Appearance.reset(activity);
                            activity.applyAppearance();
                            // Reopening at the same position keeps focus on the reset entry.
                            show(activity, position);
                        }).setNegativeButton(android.R.string.cancel, null).show();
                return;
            }
            int field = order[position];
            new StableDialog(activity).icons(field == 8 || field == 4 || field == 5
                            ? 15 : field == 6 ? 3 : 2)
                    .setTitle(labels[field]).setSingleChoiceItems(optionArrays[field],
                    Appearance.get(activity, field), (optionDialog, choice) -> {
                        // Both dialogs close so a newly built list can show the updated choice
                        // text.
                        Appearance.set(activity, field, choice);
                        optionDialog.dismiss();
                        pickerDialog.dismiss();
                        activity.applyAppearance();
                        show(activity, position);
                    }).setNegativeButton(android.R.string.cancel, null).show();
        }).setNegativeButton(android.R.string.cancel, null).show();
    }

}
