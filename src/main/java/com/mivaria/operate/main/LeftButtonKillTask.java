package com.mivaria.operate.main;

import com.mivaria.operate.TheeFacade;

public class LeftButtonKillTask implements Runnable {

    public final LeftButtonListener owner;

    public LeftButtonKillTask(LeftButtonListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Same order as the right-button task: report quit=true, then destroy the SDK (destroy
        // ends the process, so nothing after it runs).
        owner.listener.onQuitGame(true);
        TheeFacade.destroy(owner.activity);
    }

}
