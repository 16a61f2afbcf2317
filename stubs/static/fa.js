var strings = { login: "ورود" };
