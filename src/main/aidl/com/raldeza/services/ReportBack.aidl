package com.raldeza.services;

interface ReportBack {
	void stop();
	void set();
}
