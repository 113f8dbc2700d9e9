// ブロック崩しアプレットのWebページ用スクリプト
// アプレットが遊んでいるステージをCookieに保存・呼び出し・削除し、ステージを選んで始める。

var STAGE_COOKIE = "fdbstage";		// 保存したステージ
var REACHED_COOKIE = "fdbreached";	// 到達した一番先のステージ

function getCookie(name) {
	var list = document.cookie.split("; ");
	for (var i = 0; i < list.length; i++) {
		var pair = list[i].split("=");
		if (pair[0] == name) {
			return parseInt(pair[1], 10) || 0;
		}
	}
	return 0;
}

function setCookie(name, value) {
	document.cookie = name + "=" + value + "; max-age=31536000";
}

// 遊んでいるステージを到達ステージとして記録する
function reach(applet) {
	var stage = applet.getStage();
	if (stage > getCookie(REACHED_COOKIE)) {
		setCookie(REACHED_COOKIE, stage);
	}
	return stage;
}

// 保存
function save(applet) {
	var stage = reach(applet);
	setCookie(STAGE_COOKIE, stage);
	alert("ステージ" + stage + "を保存しました");
}

// 呼び出し
function load(applet) {
	var stage = getCookie(STAGE_COOKIE);
	if (stage > 0) {
		applet.startStage(stage);
	} else {
		alert("保存されたステージがありません");
	}
}

// 削除
function remove() {
	document.cookie = STAGE_COOKIE + "=; max-age=0";
	alert("保存したステージを削除しました");
}

// ステージ選択（allがtrueなら全ステージ、falseなら到達したステージまで）
function choice(applet, select, all) {
	var stage = select.selectedIndex;
	if (stage < 1) {
		return;
	}
	if (all || stage <= Math.max(reach(applet), getCookie(REACHED_COOKIE))) {
		applet.startStage(stage);
	} else {
		alert("まだ到達していないステージです");
	}
}
