/*
 * Holds one history row as plain fields with getters and setters and checks no values. Fields left
 * unset stay 0, 0.0 or null, so a row built without every setter reaches JS with those defaults.
 * id has only a setter.
 */
package com.dalmevo.pomodoro.notification;

/**
 * One row of historyTbl. The field names are the keys JS reads from loadHistoriesFromStorage.
 */
public class HistoryModel {
    private int id;
    private double startedAt;
    private double finishedAt;
    private String type;
    private String name;
    private String color;

    public void setId(int id) {
        this.id = id;
    }

    public double getStartedAt() {
        return startedAt;
    }

    public void setStartedAt(double startedAt) {
        this.startedAt = startedAt;
    }

    public double getFinishedAt() {
        return finishedAt;
    }

    public void setFinishedAt(double finishedAt) {
        this.finishedAt = finishedAt;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
