package com.beldario.captain.models;

import java.io.Serializable;

/**
 * Base class of the API model classes
 */
public abstract class BeldarioModel implements Serializable {
}
