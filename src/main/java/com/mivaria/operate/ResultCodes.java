package com.mivaria.operate;

public class ResultCodes {
}
