/*
 * Asks the placement view model to end its round, always passing zero.
 */
package app.obmetro.ui

fun placementRoundEnded(vm: PlacementViewModel) = vm.roundEnded(0)
