package com.lorveria.simbleeformobile;

/**
 * Phases in declaration order; ordinal() follows this order, so reordering constants changes it.
 */
enum CommunicationState {
    STARTING,
    CREATING,
    IMAGING,
    UPDATING
}
