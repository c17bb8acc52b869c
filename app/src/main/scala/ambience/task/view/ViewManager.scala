/*
 * Defines ViewManager, constructed from a TaskViewModule and declaring no members.
 */
package ambience.task.view

class ViewManager(module: TaskViewModule) {

}
