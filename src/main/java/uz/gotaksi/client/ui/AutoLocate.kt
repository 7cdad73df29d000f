package uz.gotaksi.client.ui

import uz.gotaksi.client.ClientViewModel

/**
 * Runs the view model's auto-locate loop; launched as its own coroutine.
 */
internal suspend fun autoLocate(vm: ClientViewModel) = vm.autoLocateLoop()
