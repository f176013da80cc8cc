/*
 * Declares show, hide and a FabSession callback setter for implementations.
 */
package com.mivaria.operate.extension.fab;

public interface FabVisibility {

  void show();

  void hide();

  void setCallback(FabSession.FabCallback callback);
}
