package com.zallador.connectors;

public class Main {
}
