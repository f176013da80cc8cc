package com.mivaria.operate;

public class StateChecker {
}
