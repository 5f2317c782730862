// Stand-in for Android-FilePicker's sort order (droidninja filepicker is not served from Maven
// Central): the orders the app asks for.
package droidninja.filepicker.models.sort;

public enum SortingTypes {
    NAME, NONE
}
