/*
 * Exposes two sign-in endpoints. Each validates the body, passes the e-mail and password to the
 * auth service, and returns its token answer unchanged. They differ only in which accounts are
 * checked: staff and customers, or platform operators.
 */
package com.jaltanex.ember.identity.controller;

import com.jaltanex.ember.identity.dto.LoginRequest;
import com.jaltanex.ember.identity.model.dto.AuthResponse;
import com.jaltanex.ember.identity.service.AuthService;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Sign-in: staff and customers at {@code /auth/login}, platform operators at
 * {@code /auth/platform/login}.
 */
@RestController
@RequestMapping("/auth")
@RequiredArgsConstructor
public class AuthController {

	private final AuthService authService;

	@PostMapping("/login")
	public AuthResponse login(@Valid @RequestBody LoginRequest request) {
		return authService.login(request.email(), request.password());
	}

	@PostMapping("/platform/login")
	public AuthResponse platformLogin(@Valid @RequestBody LoginRequest request) {
		return authService.loginOperator(request.email(), request.password());
	}
}
